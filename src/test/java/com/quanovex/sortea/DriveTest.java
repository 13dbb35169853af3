/*
 * Tests Drive materials end to end against the Drive server in stubs/DriveStub.java, run as a
 * separate java process on a free port that keeps its files under tmp. sortea.drive.url is set
 * before the application starts, so every client DriveFiles builds goes to that server without
 * sign-in. The tests also call DriveFiles directly to inspect what the application created. They
 * cover folder reuse across uploads, errors while the server is down, opening, downloading and
 * linking Drive files, and a download left unchanged by a lesson switch. Pausing the process with
 * signals imitates a slow network.
 */
package com.quanovex.sortea;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.api.services.drive.Drive;
import com.quanovex.sortea.model.Attachments;
import com.quanovex.sortea.model.DriveFiles;
import com.quanovex.sortea.model.Materials;
import com.quanovex.sortea.model.SharedFunctions;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

/** Drive materials (save, open, download, links) against the Drive stand-in in stubs/, started as the README starts it. */
class DriveTest extends SorteaTestBase {

    /**
     * A Drive query clause that matches folders only. It is combined with name and parent clauses
     * below.
     */
    private static final String FOLDER = "mimeType = 'application/vnd.google-apps.folder'";
    private Process stub;

    @Override
    protected void beforeStart() throws Exception {
        int port;
        // Binding port 0 makes the system pick a free port. The socket is closed at once so the
        // server process can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // The java launcher runs the single source file directly, with the port and a storage
        // folder as arguments. The relative path requires the project root as working directory.
        stub = new ProcessBuilder(java, "stubs/DriveStub.java", String.valueOf(port), tmp.resolve("drive").toString())
                .inheritIO().start();
        // Polls until a TCP connect succeeds, so the application's first Drive call does not
        // arrive before the server listens.
        waitFor(() -> {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return true;
            } catch (java.io.IOException e) {
                return false;
            }
        });
        // Set before seedLessons and the application start, so every client built in this test
        // points at the local server.
        System.setProperty("sortea.drive.url", "http://127.0.0.1:" + port + "/");
        seedLessons();
    }

    @AfterEach
    void stopStub() {
        // Clearing the property sends later test classes back to the sign-in branch of
        // getDriveService.
        stub.destroy();
        System.clearProperty("sortea.drive.url");
    }

    /**
     * Saves the given paths as Drive materials through the add window, then closes it.
     */
    private void saveToDrive(String paths, String description) throws Exception {
        openAddWindow();
        fill(paths, description);
        clickOn("#rbDrive");
        clickOn("#cmdSave");
        clickOn("#cmdCloseWindow");
    }

    @Test
    void materialsAreUploadedIntoReusedSorteaFoldersAndADriveErrorSavesNothing() throws Exception {
        Path song = Files.writeString(tmp.resolve("rain.mp3"), "la la");
        Path sheet = Files.writeString(tmp.resolve("words.txt"), "rain, cloud");
        saveToDrive(song + "\n" + sheet, "Rain");
        saveToDrive(song.toString(), "Rain again");

        Drive drive = DriveFiles.getDriveService();
        List<com.google.api.services.drive.model.File> sortea = DriveFiles.searchDrive(drive, FOLDER + " and name = 'Sortea' and 'root' in parents");
        // Two saves still leave a single Sortea folder in the root, because it is found and
        // reused. Its id is kept as folderid in tblsettings, and the type folder's id in
        // tblmaterials_type.
        assertEquals(1, sortea.size());
        assertEquals(sortea.get(0).getId(), queryOne("select folderid from tblsettings"));
        String songs = queryOne("select folderid from tblmaterials_type where name = 'Songs'");
        assertEquals(1, DriveFiles.searchDrive(drive, FOLDER + " and name = 'Songs' and '" + sortea.get(0).getId() + "' in parents").size());
        // Only two folders exist in all: Sortea and Songs.
        assertEquals(2, DriveFiles.searchDrive(drive, FOLDER).size());
        // Songs holds three uploads: rain.mp3 and words.txt from the first save, and rain.mp3
        // again from the second.
        assertEquals(3, DriveFiles.searchDrive(drive, "'" + songs + "' in parents").size());
        String path = queryOne("select path from tblmaterials where description = 'Rain again'");
        assertTrue(path.startsWith("gdrive:"));
        assertEquals("0", queryOne("select filesystem from tblsettings"));

        stub.destroy();
        // waitFor makes sure the process is gone, so the next save meets a closed port and reports
        // Connection refused.
        stub.waitFor();
        saveToDrive(sheet.toString(), "Offline");
        answerDialog("Connection refused", "OK");
        clickOn("#cmdCloseWindow");
        // Six rows are the three seeded materials plus the three uploads. The failed save added
        // none.
        assertEquals("6", queryOne("select count(*) from tblmaterials"));

        // Links the first uploaded Drive material to lesson 1. With the server down, both the
        // download and the email window's Set all report the connection error.
        sql("insert into tbllessons_materials (material_id, lesson_id) values (4, 1)");
        MockedStatic<SharedFunctions> chooser = answerChoosers(Files.createDirectory(tmp.resolve("downloads")).toString(), "");
        try {
            selectLesson("Anna", "2026-11-03");
            clickOn("#cmdMainDownloadMaterials");
            answerDialog("What do you want to do with downloaded files?", "Nothing");
            answerDialog("Connection refused", "OK");
        } finally {
            interact(chooser::close);
        }
        clickOn("#cmdMainEmail");
        waitFor(() -> lookup("#cmdSetAll").tryQuery().isPresent());
        clickOn("#cmdSetAll");
        answerDialog("Connection refused", "OK");
    }

    @Test
    void driveMaterialsAreOpenedDownloadedAndLinkedInTheEmail() throws Exception {
        Path song = Files.writeString(tmp.resolve("rain.mp3"), "la la");
        saveToDrive(song.toString(), "Rain");
        sql("insert into tbllessons_materials (material_id, lesson_id) values (4, 1)");
        // substring(7) drops the seven-character "gdrive:" prefix, leaving the Drive file id.
        String id = queryOne("select path from tblmaterials where id = 4").substring(7);

        openTab("Materials");
        // Index 4 comes after the entry row and the three seeded materials.
        Materials stored = this.<Materials>table("#tvSetMaterials").getItems().get(4);
        assertEquals("gdrive:" + id, stored.getPath());
        File opened = new File(System.getProperty("user.dir"), "temp" + File.separator + "rain.mp3");
        // The file is deleted first, so waitFor sees the copy that opening writes.
        opened.delete();
        clickOn(stored.getOpenButton());
        waitFor(opened::exists);
        // The run has no application to hand the downloaded file to, and says so.
        answerDialog("IOException", "OK");
        // The open step downloaded the Drive content to temp under its Drive name.
        assertEquals("la la", Files.readString(opened.toPath()));

        Path downloads = Files.createDirectory(tmp.resolve("downloads"));
        MockedStatic<SharedFunctions> chooser = answerChoosers(downloads.toString(), "");
        try {
            selectLesson("Anna", "2026-11-03");
            clickOn("#cmdMainDownloadMaterials");
            answerDialog("What do you want to do with downloaded files?", "Nothing");
        } finally {
            interact(chooser::close);
        }
        // The download writes the Drive file under its Drive name in the chosen folder.
        assertEquals("la la", Files.readString(downloads.resolve("rain.mp3")));

        clickOn("#cmdMainEmail");
        waitFor(() -> lookup("#tvGDriveFiles").tryQuery().isPresent());
        TableView<Attachments> driveFiles = table("#tvGDriveFiles");
        assertEquals("Rain", driveFiles.getItems().get(0).getDescription());
        String link = DriveFiles.getDriveService().files().get(id).setFields("webViewLink").execute().getWebViewLink();
        // The permission button appends the file's webViewLink after two newlines. Set all then
        // appends it again, once per row.
        clickOn(driveFiles.getItems().get(0).getPermissionButton());
        TextArea message = lookup("#txMessage").queryAs(TextArea.class);
        assertEquals("\n\n" + link, message.getText());
        clickOn("#cmdSetAll");
        waitFor(() -> message.getText().equals("\n\n" + link + "\n\n" + link));
        // The row's button removes it from the Drive files table.
        clickOn(driveFiles.getItems().get(0).getButton());
        assertTrue(driveFiles.getItems().isEmpty());
    }

    @Test
    void aLessonChosenDuringADownloadLeavesTheDownloadWhole() throws Exception {
        Path song = Files.writeString(tmp.resolve("rain.mp3"), "la la");
        Path sheet = Files.writeString(tmp.resolve("words.txt"), "rain, cloud");
        // createFile uploads straight into "root" and material 1 is repointed at the new id, while
        // material 2 becomes a shared file.
        sql("update tblmaterials set path = 'gdrive:" + DriveFiles.createFile(DriveFiles.getDriveService(), song.toString(), "root") + "' where id = 1");
        sql("update tblmaterials set path = 'share:" + sheet + "' where id = 2");
        Path downloads = Files.createDirectory(tmp.resolve("downloads"));
        MockedStatic<SharedFunctions> chooser = answerChoosers(downloads.toString(), "");
        try {
            selectLesson("Anna", "2026-12-01");
            // STOP freezes the server, so the download stalls after one of its two materials, as
            // the status "1/2" shows. The lesson is then switched and CONT resumes. The
            // attachments still list both files of the first lesson.
            signalStub("STOP");
            clickOn("#cmdMainDownloadMaterials");
            waitFor(() -> lookup("#lblStatusBar").queryAs(Label.class).getText().endsWith("1/2"));
            selectLesson("Anna", "2026-11-03");
            signalStub("CONT");
            answerDialog("What do you want to do with downloaded files?", "Send by email");
        } finally {
            interact(chooser::close);
        }
        waitFor(() -> lookup("#tvAttachments").tryQuery().isPresent());
        assertEquals(List.of("", downloads.resolve("rain.mp3").toString(), downloads.resolve("words.txt").toString()),
                this.<Attachments>table("#tvAttachments").getItems().stream().map(Attachments::getPath).collect(Collectors.toList()));
    }

    /** Pauses (STOP) or resumes (CONT) the stand-in, as a slow network would. */
    private void signalStub(String signal) throws Exception {
        // Sends the named signal through the system kill command. waitFor returns only after the
        // command ends, so the signal is delivered before the next step.
        new ProcessBuilder("kill", "-" + signal, String.valueOf(stub.pid())).start().waitFor();
    }
}
