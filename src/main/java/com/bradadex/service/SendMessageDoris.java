/*
 * Contract for writing messages to Doris, either into a named table or, through the other two
 * methods, without naming one.
 */
package com.bradadex.service;

import com.bradadex.send.model.MessageModel;

public interface SendMessageDoris {

    void sendCommonMessageDorisByTable(String table, String message);

    void sendCommonMessageDoris(String message);

    void sendHuanXinMessageToDoris(MessageModel messageModel);
}
