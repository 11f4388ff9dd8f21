package com.baidu.bdg.rehab.doctor;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SignInTest extends AppTestCase {

    @Test
    public void newUserSignsInAndIsAskedForTheProfile() {
        assertTrue(signIn("13800000001") instanceof UserInfoActivity);
    }
}
