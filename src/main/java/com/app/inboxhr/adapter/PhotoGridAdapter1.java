package com.app.inboxhr.adapter;

/**
 * Declares nothing of its own; all behaviour is inherited.
 */
final class PhotoGridAdapter1 extends com.c.a.a.c.a_2 {
}
