/*
 * Plain holder of a user's account profile, with every field kept as a public string so the whole
 * account can be handled as one object.
 */
package com.example.jasmine.dominicanmeet;

public class AccountInfo {

    public String sex;
    public String age;
    public String city;
    public String email;
    public String lastName;
    public String firstName;
    public String password;
    public String username;
    public String mainImagetype;
    public String about;
    public String secretAnswer;
    public String secretQuestion;
    public String userid;
    public String deviceSerial;

    /**
     * Every field starts as the empty string rather than null, so any field can be compared or
     * joined before it has been filled.
     */
    public AccountInfo()
    {
        sex = "";
        age = "";
        city = "";
        email = "";
        lastName = "";
        firstName = "";
        password = "";
        username = "";
        mainImagetype = "";
        about = "";
        secretAnswer = "";
        secretQuestion = "";
        userid = "";
        deviceSerial = "";
    }

}
