/*
 * A callback contract that lets a download task report completion, with or without an id.
 */
package com.zenbevio.imagedownloader;

public interface OnTaskCompleted {
	
    void onTaskCompleted();
    void onTaskCompleted(int productID);
}
