package com.google.firebase.messaging;

/**
 * Stand-in for Firebase messaging's message, which no registry here serves; it carries nothing.
 */
public class RemoteMessage {
}
