/*
 * Stand-in for Google Play services, which no registry here serves for this support-library app
 * and which is a program on the phone with Google sign-in: the members that the app calls,
 * answering as an installed Play services with no Google account signed in would.
 */
package com.google.android.gms.drive;

import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;

import java.io.OutputStream;

public class DriveApi {
    public interface DriveContents {
        OutputStream getOutputStream();
    }

    public interface Status {
        boolean isSuccess();
    }

    public interface DriveContentsResult {
        Status getStatus();

        DriveContents getDriveContents();
    }

    /**
     * Without a signed-in client, new contents can't be made: the callback gets a failure.
     */
    public PendingResult newDriveContents(GoogleApiClient client) {
        return new PendingResult();
    }

    public CreateFileActivityBuilder newCreateFileActivityBuilder() {
        return new CreateFileActivityBuilder();
    }

    public static class PendingResult {
        public void setResultCallback(ResultCallback<DriveContentsResult> callback) {
            callback.onResult(new DriveContentsResult() {
                @Override
                public Status getStatus() {
                    return new Status() {
                        @Override
                        public boolean isSuccess() {
                            return false;
                        }
                    };
                }

                @Override
                public DriveContents getDriveContents() {
                    return null;
                }
            });
        }
    }

    public static class CreateFileActivityBuilder {
        public CreateFileActivityBuilder setInitialMetadata(MetadataChangeSet metadata) {
            return this;
        }

        public CreateFileActivityBuilder setInitialDriveContents(DriveContents contents) {
            return this;
        }

        public IntentSender build(GoogleApiClient client) {
            throw new IllegalStateException("No Google sign-in here");
        }
    }
}
