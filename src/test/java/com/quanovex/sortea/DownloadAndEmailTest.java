/*
 * Tests downloading a lesson's materials into a chosen folder and mailing them. Mail goes to a
 * GreenMail SMTPS server on a free port, whose user matches the address and password written into
 * settings in beforeStart. Material 1 is repointed to a local file with a share: path, while
 * another seeded material is a URL of the Worksheets type. Each test gets a new downloads folder
 * and an extra file for the file chooser.
 */
package com.quanovex.sortea;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.quanovex.sortea.model.Attachments;
import com.quanovex.sortea.model.SharedFunctions;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.mockito.MockedStatic;

class DownloadAndEmailTest extends SorteaTestBase {

    /**
     * dynamicPort picks a free port. beforeStart reads it back from getSmtps() and stores it as
     * the SMTP port.
     */
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTPS.dynamicPort())
            .withConfiguration(GreenMailConfiguration.aConfig().withUser("tutor@example.com", "tutor@example.com", "secret"));

    private MockedStatic<SharedFunctions> chooser;
    private Path downloads;
    private Path extra;

    @Override
    protected void beforeStart() throws Exception {
        seedLessons();
        Path song = Files.writeString(tmp.resolve("rain.mp3"), "la la");
        sql("update tblmaterials set path = 'share:" + song + "' where id = 1");
        // The subject and body stored here are the defaults the email window starts with, and the
        // received message is checked against them.
        sql("update tblsettings set email_address = 'tutor@example.com', email_password = 'secret', email_smtp_server = '127.0.0.1', "
                + "email_smtp_port = '" + greenMail.getSmtps().getPort() + "', email_subject = 'Rain', email_body_text = 'Hello Anna'");
    }

    @BeforeEach
    void answerChoosers() throws Exception {
        // GreenMail's certificate is self-signed and names no host: the run trusts it.
        System.setProperty("mail.smtp.ssl.trust", "127.0.0.1");
        System.setProperty("mail.smtp.ssl.checkserveridentity", "false");
        downloads = Files.createDirectory(tmp.resolve("downloads"));
        extra = Files.writeString(tmp.resolve("homework.txt"), "page 12");
        // The folder chooser answers with the downloads folder, and the file chooser with the
        // extra file.
        chooser = answerChoosers(downloads.toString(), extra.toString());
    }

    @AfterEach
    void closeChoosers() {
        // Closing after each test keeps the static mock from leaking into the next one.
        interact(chooser::close);
    }

    private void download(String nextStep) throws Exception {
        selectLesson("Anna", "2026-12-01");
        clickOn("#cmdMainDownloadMaterials");
        // The button picked in this dialog decides what follows the download.
        answerDialog("What do you want to do with downloaded files?", nextStep);
    }

    @Test
    void downloadCopiesSharedFilesAndWritesUrlShortcuts() throws Exception {
        download("Nothing");
        assertEquals("All materials downloaded.", lookup("#lblStatusBar").queryAs(Label.class).getText());
        List<String> names = Arrays.stream(downloads.toFile().list()).sorted().collect(Collectors.toList());
        // Two files result: the shared file copied under its own name, and a .url shortcut for the
        // URL material named after its type. Sorting places the shortcut first.
        assertEquals(2, names.size());
        assertEquals("rain.mp3", names.get(1));
        assertTrue(names.get(0).endsWith("_Worksheets.url"));
        // Carriage returns are removed, so the check holds whether the shortcut was written with
        // CRLF or LF line ends.
        assertEquals("[InternetShortcut]\nURL=https://example.com/verbs", Files.readString(downloads.resolve(names.get(0))).replace("\r", ""));
    }

    @Test
    void anUnwritableUrlShortcutIsShownAndTheDownloadStillEnds() throws Exception {
        // A slash in the type name makes the shortcut's path point into a missing folder. Its
        // FileNotFoundException is shown, yet the download still finishes with only rain.mp3.
        sql("update tblmaterials_type set name = 'Work/sheets' where id = 2");
        download("Nothing");
        answerDialog("FileNotFoundException", "OK");
        assertEquals("All materials downloaded.", lookup("#lblStatusBar").queryAs(Label.class).getText());
        assertEquals(List.of("rain.mp3"), Arrays.asList(downloads.toFile().list()));
    }

    @Test
    void downloadedFilesAreSentByEmailWithTheChosenAttachments() throws Exception {
        download("Send by email");
        waitFor(() -> lookup("#txTo").tryQuery().isPresent());
        assertEquals("anna@example.com", lookup("#txTo").queryAs(TextField.class).getText());
        TableView<Attachments> attachments = table("#tvAttachments");
        // Three rows: the entry row with an empty path and the two downloaded files. Clicking row
        // 0 appends the chosen extra file, and clicking row 2 then removes the shortcut.
        assertEquals(3, attachments.getItems().size());
        clickOn(attachments.getItems().get(0).getButton());
        clickOn(attachments.getItems().get(2).getButton());
        // The entry row keeps its empty path. Email skips it, so it adds no part.
        assertEquals(List.of("", downloads.resolve("rain.mp3").toString(), extra.toString()),
                attachments.getItems().stream().map(Attachments::getPath).collect(Collectors.toList()));
        clickOn("#cmdSend");
        answerDialog("Email has been sent.", "OK");

        MimeMessage[] received = greenMail.getReceivedMessages();
        assertEquals(1, received.length);
        // The recipient is the customer's address, the sender is the settings address and the
        // subject comes from settings.
        assertEquals("anna@example.com|tutor@example.com|Rain", received[0].getAllRecipients()[0] + "|" + received[0].getFrom()[0] + "|" + received[0].getSubject());
        Multipart parts = (Multipart) received[0].getContent();
        assertEquals("Hello Anna", GreenMailUtil.getBody(parts.getBodyPart(0)).trim());
        assertEquals("rain.mp3|homework.txt", parts.getBodyPart(1).getFileName() + "|" + parts.getBodyPart(2).getFileName());
        // Three parts: the body text plus the two kept attachments.
        assertEquals(3, parts.getCount());
        assertEquals(new File(extra.toString()).getName(), parts.getBodyPart(2).getFileName());
    }

    @Test
    void aWrongPasswordIsShownAndNothingIsSent() throws Exception {
        openTab("Settings");
        // The double click selects the stored one-word password, so the typed text replaces it.
        doubleClickOn("#txSettingsEmailPassword").write("wrong");
        clickOn("#cmdSettingsSave");
        selectLesson("Anna", "2026-12-01");
        clickOn("#cmdMainEmail");
        waitFor(() -> lookup("#cmdSend").tryQuery().isPresent());
        clickOn("#cmdSend");
        // GreenMail rejects the login. The failure is shown as an alert, and the count below
        // proves nothing arrived.
        answerDialog("AuthenticationFailedException", "OK");
        assertEquals(0, greenMail.getReceivedMessages().length);
    }
}
