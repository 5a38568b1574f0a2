/*
 * Builds and sends one email whose body offers plain and HTML versions of the text, optionally
 * followed by extra body parts. The message is created on the session of a MailSender built from
 * the sender address, password and host, and is then passed to that sender's sendMail.
 */
package com.zenbetra.gothere.mail;

import java.util.ArrayList;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MailUtil {

    public static void send(String senderPersonal, String senderAddress, String senderPassword, String senderHost,
                            String recipients, String title,
                            String plain, String html, ArrayList<BodyPart> parts)
        throws Exception
    {
        MailSender sender = new MailSender(senderAddress, senderPassword, senderHost);
        MimeMessage message = new MimeMessage(sender.getSession());

        // Inside "alternative" the plain part comes first and the HTML part last, since mail
        // readers show the last version they can render.
        Multipart mp = new MimeMultipart("alternative");

        BodyPart plainPart = new MimeBodyPart();
        plainPart.setText(plain);
        mp.addBodyPart(plainPart);

        BodyPart htmlPart = new MimeBodyPart();
        htmlPart.setContent(html, "text/html");
        mp.addBodyPart(htmlPart);

        // Extra parts go beside the text bodies in a "mixed" container, so they stay attachments.
        Multipart content = mp;
        // parts must not be null; when empty, the alternative container is the whole content.
        if (!parts.isEmpty()) {
            content = new MimeMultipart("mixed");
            BodyPart texts = new MimeBodyPart();
            texts.setContent(mp);
            content.addBodyPart(texts);
            for (BodyPart part : parts)
                content.addBodyPart(part);
        }

        Address address = new InternetAddress(senderAddress, senderPersonal);

        message.setSender(address);

        message.setSubject(title);

        // set recipients: a comma-separated list or a single address
        if (recipients.indexOf(',') > 0)
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
        else
            message.setRecipient(Message.RecipientType.TO, new InternetAddress(recipients));

        // The same address, with the personal name, fills both the Sender and From headers.
        message.setFrom(address);
        message.setContent(content);

        sender.sendMail(message);
    }

}
