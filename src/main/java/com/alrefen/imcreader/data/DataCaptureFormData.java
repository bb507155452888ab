/*
 * Maps one table row through ORMLite annotations: a generated id and three string columns, each
 * read and written through plain getters and setters.
 */
package com.alrefen.imcreader.data;

import com.j256.ormlite.field.DatabaseField;

/**
 * Newsletter sign-up details entered on the data capture form, kept until they are sent.
 */
public class DataCaptureFormData {

    /**
     * ORMLite fills in the id when the row is first created; nothing here exposes or sets it.
     */
    @DatabaseField(generatedId = true, columnName = "id")
    private Long id;
    /**
     * The columnName values fix the stored column names, so renaming a field leaves the table
     * unchanged.
     */
    @DatabaseField(columnName = "firstname")
    private String firstName;
    @DatabaseField(columnName = "lastname")
    private String lastName;
    @DatabaseField(columnName = "emailaddress")
    private String emailAddress;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }
}
