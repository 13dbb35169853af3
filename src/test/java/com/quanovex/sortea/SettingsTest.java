package com.quanovex.sortea;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

class SettingsTest extends SorteaTestBase {

    @Override
    protected void beforeStart() throws Exception {
        sql("update tblsettings set email_address = 'tutor@example.com', email_smtp_server = '127.0.0.1', email_smtp_port = '3465', email_subject = 'Materials'");
    }

    private String text(String id) {
        return lookup(id).queryAs(TextField.class).getText();
    }

    @Test
    void settingsAreLoadedSavedAndAWrongRegistrationCodeIsCleared() throws Exception {
        openTab("Settings");
        assertEquals("tutor@example.com|127.0.0.1|3465|Materials", text("#txSettingsEmailAddress") + "|"
                + text("#txSettingsEmailSMTPServer") + "|" + text("#txSettingsEmailSMTPPort") + "|" + text("#txSettingsEmailSubject"));
        clickOn("#txSettingsEmailSubject").write(" for today");
        clickOn("#txSettingsEmailPassword").write("secret");
        clickOn("#cmdSettingsSave");
        assertEquals("Materials for today|secret", queryOne("select email_subject||'|'||email_password from tblsettings"));

        clickOn("#txSettingsRegEmail").write("tutor@example.com");
        clickOn("#txSettingsRegCode").write("12345");
        clickOn("#cmdSettingsSave");
        answerDialog("Registration code is incorrect.", "OK");
        assertEquals("", text("#txSettingsRegCode"));
        assertEquals("|", queryOne("select registration_email||'|'||registration_code from tblsettings"));
    }
}
