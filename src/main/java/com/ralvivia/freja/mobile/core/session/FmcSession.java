package com.ralvivia.freja.mobile.core.session;

/**
 * The app's handle on the library session made by FmcManager. The session state itself lives in
 * {@link SessionManager}.
 */
public class FmcSession {
}
