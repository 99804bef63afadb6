/*
 * Extends Universal Image Loader's SimpleImageLoadingListener without overriding anything.
 */
package com.app.inboxhr.adapter;

final class PhotoGridAdapter1 extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {
}
