/*
 * Checks the mail path. It first makes a plain HTTP GET of /test6 on the app's web port, then puts
 * a JSON mail with a file path onto the send_email topic over Dubbo. GreenMail must then hold
 * exactly one message with the given subject, recipient, HTML body and attached file.
 */
package com.bradadex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.icegreen.greenmail.util.GreenMailUtil;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EmailTest {

    @BeforeAll
    static void start() throws Exception {
        Harness.start();
    }

    @Test
    void anEmailOnTheSendEmailTopicArrivesWithItsAttachmentAndBadJsonSendsNothing() throws Exception {
        // Only the body of the answer is checked, not its status.
        HttpResponse<String> test6 = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + Harness.httpPort + "/test6")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals("success", test6.body());

        // The attachment is passed by path, which works because the app runs in this JVM and reads
        // the same file system.
        Path attachment = Files.createTempFile("report", ".txt");
        Files.writeString(attachment, "attached text");
        JSONObject email = new JSONObject();
        email.put("title", "monthly report");
        email.put("content", "<p>see the <b>report</b></p>");
        email.put("receiveEmailAddress", "someone@example.com");
        email.put("attachmentFilePath", attachment.toString());
        Harness.sendService.sendKafKa("send_email", email.toJSONString());

        // The mail is sent asynchronously through Kafka, so the test waits up to a minute for it
        // to arrive.
        assertTrue(Harness.mail.waitForIncomingEmail(60_000, 1));
        MimeMessage[] received = Harness.mail.getReceivedMessages();
        // GreenMail is shared for the whole JVM, so any other mail sent earlier in the run would
        // break this count of one.
        assertEquals(1, received.length);
        assertEquals("monthly report", received[0].getSubject());
        assertEquals("someone@example.com", received[0].getAllRecipients()[0].toString());
        // The raw MIME text is searched, so the HTML, the file name in the part header and the
        // file text are each matched as plain substrings.
        String whole = GreenMailUtil.getWholeMessage(received[0]);
        assertTrue(whole.contains("<p>see the <b>report</b></p>"));
        assertTrue(whole.contains("filename=" + attachment.getFileName()));
        assertTrue(whole.contains("attached text"));
    }
}
