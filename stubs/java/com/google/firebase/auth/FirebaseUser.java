// Stand-in for FirebaseUser of com.google.firebase:firebase-auth (not served). The stand-in FirebaseAuth
// signs nobody in, so no instance is ever made.
package com.google.firebase.auth;

public abstract class FirebaseUser
{
    public abstract String getUid();
}
