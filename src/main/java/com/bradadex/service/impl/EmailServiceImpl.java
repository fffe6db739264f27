/*
 * Sends one HTML email from a JSON payload. The payload is parsed into EmailWrapper and must name
 * a recipient. A multipart UTF-8 MIME message with an optional file attachment is then handed to
 * Spring's JavaMailSender. Every failure, from bad JSON to a mail server error, is logged with the
 * payload and swallowed, so the Kafka listener calling this never sees an exception.
 */
package com.bradadex.service.impl;

import com.alibaba.fastjson.JSON;
import com.bradadex.send.model.EmailWrapper;
import com.bradadex.service.EmailService;
import com.hxcore.utils.StringUtil;

import javax.annotation.Resource;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Service;

@Service
public class EmailServiceImpl implements EmailService {

    private static final Logger log = LoggerFactory.getLogger(EmailServiceImpl.class);

    @Resource
    private JavaMailSender javaMailSender;

    @Override
    public void pushEmail(String param) {
        try {
            EmailWrapper email = JSON.parseObject(param, EmailWrapper.class);
            // fastjson returns null for an empty payload, so blank input ends here as a logged
            // error. StringUtil.isEmpty also rejects a whitespace-only address.
            if (email == null || StringUtil.isEmpty(email.getReceiveEmailAddress())) {
                log.error("邮件缺少收件人：{}", param);
                return;
            }
            MimeMessage mimeMessage = javaMailSender.createMimeMessage();
            // The true flag selects multipart mode, which addAttachment requires; without it,
            // adding a file throws.
            MimeMessageHelper helper = new MimeMessageHelper(mimeMessage, true, "UTF-8");
            helper.setTo(email.getReceiveEmailAddress());
            helper.setSubject(email.getTitle());
            // The true flag sends the content as HTML rather than plain text.
            helper.setText(email.getContent(), true);
            if (!StringUtil.isEmpty(email.getAttachmentFilePath())) {
                // The path is resolved on this process's own file system, and the file's name
                // becomes the attachment name. A missing file raises an exception that the catch
                // below logs.
                FileSystemResource file = new FileSystemResource(email.getAttachmentFilePath());
                helper.addAttachment(file.getFilename(), file);
            }
            javaMailSender.send(mimeMessage);
        } catch (Exception e) {
            log.error("邮件发送失败：" + param, e);
        }
    }
}
