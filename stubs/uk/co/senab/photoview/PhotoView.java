/*
 * Plain stand-in for the PhotoView library's zoomable image view, written from this app's calls
 * (PhotoViewPagerFragment). It shows the picture like an ImageView; there is no zooming.
 */
package uk.co.senab.photoview;

import android.content.Context;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    /**
     * Only the Context constructor exists here; the library's PhotoView also has constructors
     * taking an AttributeSet, which layout inflation needs.
     */
    public PhotoView(Context context) {
        super(context);
    }
}
