/*
 * Builds a JavaMail session for an SMTP host with authentication switched on, and acts as its own
 * Authenticator so the session logs in with the sender's address and password.
 */
package com.zenbetra.gothere.mail;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;

/**
 * Sends mail through an SMTP host, logging in as the sender.
 */
public class MailSender extends Authenticator {
    private final String address;
    private final String password;
    private final Session session;

    public MailSender(String address, String password, String host) {
        this.address = address;
        this.password = password;

        Properties props = new Properties();
        props.setProperty("mail.transport.protocol", "smtp");
        props.setProperty("mail.smtp.host", host);
        props.setProperty("mail.smtp.auth", "true");
        // Passing this as the authenticator makes the session call getPasswordAuthentication when
        // it needs to log in; mail.smtp.auth=true asks for that login.
        session = Session.getInstance(props, this);
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(address, password);
    }

    public Session getSession() {
        return session;
    }

    /** Send the message to its recipients. */
    public void sendMail(Message message) throws Exception {
        // Transport.send uses the session the message was created with, so a message must be built
        // on getSession() for this sender's login to apply.
        Transport.send(message);
    }
}
