/*
 * Holds the mail settings used for sending messages, plus a registration email and code. Each
 * value is a JavaFX StringProperty so that form fields can bind to it. The constructor only wraps
 * the given strings; nothing is checked or parsed, and null values are accepted.
 */
package com.quanovex.sortea.model;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class Settings {
    private final StringProperty emailAddress;
    private final StringProperty emailPassword;
    private final StringProperty emailSMTPServer;
    /**
     * The SMTP port is stored as text, so whoever opens the connection must parse it; a
     * non-numeric value is not caught here.
     */
    private final StringProperty emailSMTPPort;
    private final StringProperty emailSubject;
    private final StringProperty emailBodyText;

    private final StringProperty registrationEmail;
    /**
     * SharedFunctions.getRegistrationCode computes a numeric string from an email address, but
     * this field only holds a code as text and neither computes nor checks it.
     */
    private final StringProperty registrationCode;

    /**
     * All eight parameters are Strings taken in field order, so two swapped arguments still
     * compile and end up in the wrong fields.
     */
    public Settings(String emailAddress, String emailPassword, String emailSMTPServer,
            String emailSMTPPort, String emailSubject, String emailBodyText, String registrationEmail, String registrationCode) {
        this.emailAddress = new SimpleStringProperty(emailAddress);
        this.emailPassword = new SimpleStringProperty(emailPassword);
        this.emailSMTPServer = new SimpleStringProperty(emailSMTPServer);
        this.emailSMTPPort = new SimpleStringProperty(emailSMTPPort);
        this.emailSubject = new SimpleStringProperty(emailSubject);
        this.emailBodyText = new SimpleStringProperty(emailBodyText);

        this.registrationEmail = new SimpleStringProperty(registrationEmail);
        this.registrationCode = new SimpleStringProperty(registrationCode);

    }

    public String getEmailAddress() {
        return emailAddress.get();
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress.set(emailAddress);
    }

    /**
     * Each Property method hands out the live property, so a binding to it sees every set call
     * and, with a bidirectional binding, can also write back.
     */
    public StringProperty emailAddressProperty() {
        return emailAddress;
    }

    public String getEmailPassword() {
        return emailPassword.get();
    }

    public void setEmailPassword(String emailPassword) {
        this.emailPassword.set(emailPassword);
    }

    public StringProperty emailPasswordProperty() {
        return emailPassword;
    }

    public String getEmailSMTPServer() {
        return emailSMTPServer.get();
    }

    public void setEmailSMTPServer(String emailSMTPServer) {
        this.emailSMTPServer.set(emailSMTPServer);
    }

    public StringProperty emailSMTPServerProperty() {
        return emailSMTPServer;
    }

    public String getEmailSMTPPort() {
        return emailSMTPPort.get();
    }

    public void setEmailSMTPPort(String emailSMTPPort) {
        this.emailSMTPPort.set(emailSMTPPort);
    }

    public StringProperty emailSMTPPortProperty() {
        return emailSMTPPort;
    }

    public String getEmailSubject() {
        return emailSubject.get();
    }

    public void setEmailSubject(String emailSubject) {
        this.emailSubject.set(emailSubject);
    }

    public StringProperty emailSubjectProperty() {
        return emailSubject;
    }

    public String getEmailBodyText() {
        return emailBodyText.get();
    }

    public void setEmailBodyText(String emailBodyText) {
        this.emailBodyText.set(emailBodyText);
    }

    public StringProperty emailBodyTextProperty() {
        return emailBodyText;
    }

    public String getRegistrationEmail() {
        return registrationEmail.get();
    }

    public void setRegistrationEmail(String registrationEmail) {
        this.registrationEmail.set(registrationEmail);
    }

    public StringProperty registrationEmailProperty() {
        return registrationEmail;
    }

    public String getRegistrationCode() {
        return registrationCode.get();
    }

    public void setRegistrationCode(String registrationCode) {
        this.registrationCode.set(registrationCode);
    }

    public StringProperty registrationCodeProperty() {
        return registrationCode;
    }   
}
