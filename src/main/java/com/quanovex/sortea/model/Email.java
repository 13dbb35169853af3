/*
 * Builds and sends one message per call, as a multipart with the body text first and then one part
 * per attachment whose path is non-empty. The host, port, login and sender come from
 * SharedFunctions.settings. Failures are not thrown to the caller: they are printed and shown
 * through SharedFunctions.alertMe.
 */
package com.quanovex.sortea.model;

import java.io.IOException;
import java.util.Properties;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import javafx.collections.ObservableList;

/**
 * Sends mail over SMTP with SSL through the account in SharedFunctions.settings. Mail properties
 * given to the JVM (for example mail.smtp.ssl.trust) are passed on to the session.
 */
public class Email {

    public static void createEmailSSL(String to, String subject, String body, ObservableList<Attachments> attachments) {
        Settings settings = SharedFunctions.settings;
        Properties props = new Properties();
        // The JVM properties are copied first, so the four put calls below override any JVM values
        // with the same names. Other mail.* keys from the JVM still reach the session.
        props.putAll(System.getProperties());
        props.put("mail.smtp.host", settings.getEmailSMTPServer());
        props.put("mail.smtp.port", settings.getEmailSMTPPort());
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.ssl.enable", "true");

        // Session.getInstance builds a new session on every call rather than the shared default
        // one, so edited settings apply to the next send.
        Session session = Session.getInstance(props, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                // The address and password are read from settings when the transport asks for a
                // login, which happens because mail.smtp.auth is true.
                return new PasswordAuthentication(settings.getEmailAddress(), settings.getEmailPassword());
            }
        });

        try {
            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(settings.getEmailAddress()));
            // InternetAddress.parse accepts a comma-separated list, so `to` may name several
            // recipients. A malformed address throws AddressException, a MessagingException, and
            // so ends in the catch.
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
            message.setSubject(subject);

            MimeMultipart multipart = new MimeMultipart();
            MimeBodyPart textPart = new MimeBodyPart();
            textPart.setText(body);
            multipart.addBodyPart(textPart);
            // The add row of the attachment list has no path and is skipped.
            for (Attachments attachment : attachments) {
                if (!attachment.getPath().isEmpty()) {
                    MimeBodyPart filePart = new MimeBodyPart();
                    // attachFile names the part after the file itself. DownloadAndEmailTest checks
                    // for homework.txt.
                    filePart.attachFile(attachment.getPath());
                    multipart.addBodyPart(filePart);
                }
            }
            message.setContent(multipart);
            // Transport.send connects, logs in, sends and closes. A rejected password raises
            // AuthenticationFailedException, which the catch turns into an alert.
            Transport.send(message);
        } catch (MessagingException | IOException e) {
            System.out.println(e);
            SharedFunctions.alertMe(e.toString());
        }
    }
}
