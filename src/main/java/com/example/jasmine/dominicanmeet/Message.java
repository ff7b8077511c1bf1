/*
 * Plain data holder for one message; the three flags start false and every String field stays null
 * until it is assigned.
 */
package com.example.jasmine.dominicanmeet;

public class Message {
    public String id;
    public String messageText;
    public String date_time;
    public String originator;
    public String recipient;
    public boolean sent_deleted;
    public boolean deleted;
    public boolean opened;

    public Message() {
        sent_deleted = false;
        deleted = false;
        opened = false;
    }
}
