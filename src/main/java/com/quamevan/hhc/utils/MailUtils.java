/*
 * Sends one plain-text mail, optionally with a file attachment, through a fixed SMTP account to a
 * fixed recipient list. sendEmail connects the transport first and then builds the message; once
 * connected, the transport is closed after the send attempt. Every messaging failure propagates to
 * the caller.
 */
package com.quamevan.hhc.utils;

import android.util.Log;

import java.io.File;
import java.util.Calendar;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MailUtils extends Authenticator {

    public static void sendEmail(String title, String msg, String file) throws MessagingException {
        // System.getProperties returns the live JVM-wide object, so these settings stay in place
        // for the rest of the process.
        Properties props = System.getProperties();
        props.put("mail.debug", "true");
        props.put("mail.smtp.host", "smtp.exmail.qq.com");
        props.put("mail.smtp.user", "sender@mail.example");
        props.put("mail.smtp.password", "YOUR_SMTP_PASSWORD");
        props.put("mail.smtp.auth", "true");

        Session session = Session.getInstance(props);
        session.setDebug(true);

        Transport trans = session.getTransport("smtp");
        // Credentials are passed here explicitly. If connect throws, it does so before the try, so
        // there is nothing to close.
        trans.connect("smtp.exmail.qq.com", "sender@mail.example", "YOUR_SMTP_PASSWORD");
        try {

        final MimeMessage message = new MimeMessage(session);

        message.setFrom(new InternetAddress("sender@mail.example"));
        message.setRecipients(MimeMessage.RecipientType.TO, InternetAddress.parse("recipient@mail.example"));
        message.setRecipients(MimeMessage.RecipientType.CC, InternetAddress.parse("cc1@mail.example,cc2@mail.example"));
        message.setSubject(title);

        Multipart multipart = new MimeMultipart();
        // When both msg and file are null, the message carries an empty multipart.
        if (msg != null) {
            BodyPart bp = new MimeBodyPart();
            multipart.addBodyPart(bp);
            bp.setContent(msg, "text/plain; charset=UTF-8");
        }

        if (file != null) {
            MimeBodyPart mbp = new MimeBodyPart();
            FileDataSource fds = new FileDataSource(file);
            mbp.setDataHandler(new DataHandler(fds));
            // The attachment is named after the last path segment of file.
            mbp.setFileName(new File(file).getName());
            multipart.addBodyPart(mbp);
        }

        message.setContent(multipart);
        message.setSentDate(Calendar.getInstance().getTime());

        trans.sendMessage(message, message.getAllRecipients());
        } finally {
            trans.close();
        }

        // Logged only when sendMessage returned without throwing.
        Log.i("Mail", "sent");
    }
}
