/*
 * Gives stored objects a shared int id, which is 0 until it is assigned.
 */
package com.baidu.bdg.rehab.doctor.data;

public abstract class DBObject {
	/**
	 * id
	 */
	public int id;
	
}
