/*
 * Holds one message's title and body; color starts empty and buttonId starts at zero.
 */
package com.weltenex.mpswifi;

public class Messages {
    public Messages(String t, String b){
        messageBody = b;
        messageTitle = t;
        color = "";
    }
    //TODO cambiar public a private

    String messageTitle = "";
    String messageBody = "";
    String color = "";
    int buttonId = 0;
}
