/*
 * Holds one address-book contact and turns lists of them into React Native bridge arrays.
 * createContact fills all six fields directly and keeps the given arrays as they are. The list
 * overload of asWritableArray walks the contacts and asks each for its map. That map in turn uses
 * the String[] overload to convert the phone and email arrays.
 */
package com.lanravo.model;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.List;

/**
 * One address-book contact as handed to JS by getDeviceContacts. Phone numbers and email
 * addresses may be null when the contact has none.
 */
public class Contact {

    /**
     * Keys of each map handed to JS; renaming one changes the key that JS receives.
     */
    private static final String NAME = "name";
    private static final String GIVEN_NAME = "givenName";
    private static final String MIDDLE_NAME = "middleName";
    private static final String PHONE_NUMBERS = "phoneNumbers";
    private static final String EMAIL_ADDRESSES = "emailAddresses";
    private static final String CONTACT_ID = "contactId";

    private String name;
    private String givenName;
    private String middleName;
    /**
     * createContact stores the caller's array object itself, so later changes to that array show
     * up in maps built afterwards.
     */
    private String[] phoneNumbers;
    private String[] emailAddresses;
    private String contactId;

    public static Contact createContact(String name, String givenName, String middleName, String[] phoneNumbers,
                                        String[] emailAddresses, String contactId) {
        Contact contact = new Contact();
        contact.name = name;
        contact.givenName = givenName;
        contact.middleName = middleName;
        contact.phoneNumbers = phoneNumbers;
        contact.emailAddresses = emailAddresses;
        contact.contactId = contactId;
        return contact;
    }

    /**
     * One map per contact, in list order. A missing phone or email list becomes an empty array.
     */
    public static WritableArray asWritableArray(List<Contact> contacts) {
        WritableArray array = Arguments.createArray();
        // An empty list gives an empty array; a null list or a null element in it throws a
        // NullPointerException.
        for (Contact contact : contacts) {
            array.pushMap(contact.asWritableMap());
        }
        return array;
    }

    private WritableMap asWritableMap() {
        WritableMap map = Arguments.createMap();
        map.putString(NAME, name);
        map.putString(GIVEN_NAME, givenName);
        map.putString(MIDDLE_NAME, middleName);
        map.putArray(PHONE_NUMBERS, asWritableArray(phoneNumbers));
        map.putArray(EMAIL_ADDRESSES, asWritableArray(emailAddresses));
        map.putString(CONTACT_ID, contactId);
        return map;
    }

    /**
     * Same name as the list overload but takes a String[]; elements are pushed as they are, in
     * array order.
     */
    private static WritableArray asWritableArray(String[] values) {
        WritableArray array = Arguments.createArray();
        if (values != null) {
            for (String value : values) {
                array.pushString(value);
            }
        }
        return array;
    }
}
