/*
 * Builds a Drive v3 client and wraps the Drive calls the program makes: an existence check, a
 * query search, folder creation, upload and download, all by file id. getDriveService chooses
 * between two modes on each call, from the sortea.drive.url system property. A non-empty value
 * gives a client with no sign-in, aimed at that root URL. Otherwise getCredentials runs the OAuth
 * installed-app flow over a trusted transport. The other methods take the Drive that
 * getDriveService returns, so a caller builds it once and passes it along. Changing the property
 * affects only clients built after the change.
 */
package com.quanovex.sortea.model;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp;
import com.google.api.client.extensions.jetty.auth.oauth2.LocalServerReceiver;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.store.FileDataStoreFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;

import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.List;

/**
 * Google Drive access for materials stored as "gdrive:" + file id. The system property
 * sortea.drive.url points it at another Drive v3 endpoint (the stand-in in stubs/); then no
 * sign-in is done. Otherwise it signs in to Google with the user's credentials.json.
 */
public class DriveFiles {

    private static final String APPLICATION_NAME = "Sortea";
    private static final JsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();
    /**
     * Both paths are relative, so they resolve against the working directory. FileDataStoreFactory
     * keeps granted tokens in the tokens directory, so later runs reuse an earlier authorization
     * instead of opening the browser again.
     */
    private static final String CREDENTIALS_FILE_PATH = "credentials.json";
    private static final String TOKENS_DIRECTORY_PATH = "tokens";

    public static Drive getDriveService() throws IOException {
        // The empty default stands for "unset". Any non-empty value, even a blank one, selects the
        // no-sign-in branch.
        String rootUrl = System.getProperty("sortea.drive.url", "");
        if (!rootUrl.isEmpty()) {
            // The initializer leaves every request untouched, so no Authorization header is sent.
            HttpRequestInitializer noSignIn = request -> { };
            return new Drive.Builder(new NetHttpTransport(), JSON_FACTORY, noSignIn)
                    .setRootUrl(rootUrl)
                    .setApplicationName(APPLICATION_NAME)
                    .build();
        }
        try {
            // newTrustedTransport can throw GeneralSecurityException. It is wrapped into an
            // IOException below, so callers handle a single exception type.
            NetHttpTransport transport = GoogleNetHttpTransport.newTrustedTransport();
            return new Drive.Builder(transport, JSON_FACTORY, getCredentials(transport))
                    .setApplicationName(APPLICATION_NAME)
                    .build();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static Credential getCredentials(NetHttpTransport transport) throws IOException {
        GoogleClientSecrets clientSecrets;
        // try-with-resources closes the reader once the secrets are loaded. A missing
        // credentials.json fails here with FileNotFoundException, which is an IOException.
        try (FileReader reader = new FileReader(CREDENTIALS_FILE_PATH)) {
            clientSecrets = GoogleClientSecrets.load(JSON_FACTORY, reader);
        }
        // The DRIVE_FILE scope limits the client to files this application created or opened. It
        // does not grant the whole Drive.
        GoogleAuthorizationCodeFlow flow = new GoogleAuthorizationCodeFlow.Builder(
                transport, JSON_FACTORY, clientSecrets, Collections.singletonList(DriveScopes.DRIVE_FILE))
                .setDataStoreFactory(new FileDataStoreFactory(new java.io.File(TOKENS_DIRECTORY_PATH)))
                .setAccessType("offline")
                .build();
        // authorize("user") first looks for a stored credential under the key "user". Only when
        // none can be used does it start a local HTTP server to catch the code and run the browser
        // sign-in, blocking until it ends.
        return new AuthorizationCodeInstalledApp(flow, new LocalServerReceiver()).authorize("user");
    }

    public static boolean fileExists(Drive drive, String fileId) throws IOException {
        try {
            // Only the id and trashed fields are requested, which keeps the response small.
            File file = drive.files().get(fileId).setFields("id, trashed").execute();
            // Boolean.TRUE.equals treats a missing (null) trashed field as not trashed. So a file
            // returned without the field counts as existing, and only a trashed file gives false.
            return !Boolean.TRUE.equals(file.getTrashed());
        } catch (GoogleJsonResponseException e) {
            // Only 404 is read as "does not exist". Any other status, such as 403 or 500, is
            // rethrown, so a permission or server error is not mistaken for a missing file.
            if (e.getStatusCode() == 404) {
                return false;
            }
            throw e;
        }
    }

    /**
     * The query uses Drive search syntax, for example "'<folderId>' in parents". Each returned
     * File has only id and name filled in.
     */
    public static List<File> searchDrive(Drive drive, String query) throws IOException {
        return drive.files().list()
                .setQ(query)
                .setFields("files(id, name)")
                .execute()
                .getFiles();
    }

    public static String createFolder(Drive drive, String name, String parentId) throws IOException {
        // A Drive folder is a file with the folder MIME type, and parentId may be the alias
        // "root". The new folder's id is the only field requested back.
        File metadata = new File()
                .setName(name)
                .setMimeType("application/vnd.google-apps.folder")
                .setParents(Collections.singletonList(parentId));
        return drive.files().create(metadata).setFields("id").execute().getId();
    }

    public static String createFile(Drive drive, String localPath, String folderId) throws IOException {
        java.io.File localFile = new java.io.File(localPath);
        // probeContentType returns null when the platform can't tell the type. The upload then
        // falls back to application/octet-stream.
        String contentType = Files.probeContentType(localFile.toPath());
        File metadata = new File()
                .setName(localFile.getName())
                .setParents(Collections.singletonList(folderId));
        FileContent content = new FileContent(contentType == null ? "application/octet-stream" : contentType, localFile);
        Drive.Files.Create create = drive.files().create(metadata, content).setFields("id");
        // Direct upload sends the whole file in a single request rather than a resumable, chunked
        // upload.
        create.getMediaHttpUploader().setDirectUploadEnabled(true);
        return create.execute().getId();
    }

    /**
     * Writes the file into dirPath under its Drive name and returns the written path.
     */
    public static String downloadFile(Drive drive, boolean useDirectDownload, String fileId, String dirPath) throws IOException {
        // Two requests are made: this one reads only the name, and the next fetches the content.
        String name = drive.files().get(fileId).setFields("name").execute().getName();
        // The Drive name is used as the local file name inside dirPath. FileOutputStream
        // overwrites an existing file of that name.
        java.io.File target = new java.io.File(dirPath, name);
        Drive.Files.Get get = drive.files().get(fileId);
        // With true, the content comes in one request. With false, MediaHttpDownloader fetches it
        // in ranged chunks.
        get.getMediaHttpDownloader().setDirectDownloadEnabled(useDirectDownload);
        // try-with-resources closes the stream even when executeMediaAndDownloadTo throws.
        try (OutputStream out = new FileOutputStream(target)) {
            get.executeMediaAndDownloadTo(out);
        }
        // The path is made absolute, so a relative dirPath is returned resolved against the
        // working directory.
        return target.getAbsolutePath();
    }
}
