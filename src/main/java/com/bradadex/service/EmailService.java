/*
 * Contract for sending one email described by a JSON parameter string.
 */
package com.bradadex.service;

public interface EmailService {

    void pushEmail(String param);
}
