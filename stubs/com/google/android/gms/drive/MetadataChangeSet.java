/*
 * Stand-in for Google Play services, which no registry here serves for this support-library app
 * and which is a program on the phone with Google sign-in: the members that the app calls,
 * answering as an installed Play services with no Google account signed in would.
 */
package com.google.android.gms.drive;

public class MetadataChangeSet {
    public static class Builder {
        public Builder setMimeType(String mimeType) {
            return this;
        }

        public Builder setTitle(String title) {
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet();
        }
    }
}
