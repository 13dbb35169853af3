/*
 * Holds one lesson record as observable JavaFX properties, linked to a customer by id, with its
 * date and rate kept as text. Unlike the row classes beside it, it creates no buttons, and the
 * controller reference is only stored. It has two constructors: a full one that takes every value,
 * and an empty one with zero and blank defaults.
 */
package com.quanovex.sortea.model;

import com.quanovex.sortea.view.FXMLMainController;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class Lesson {

    private final IntegerProperty id;
    private final IntegerProperty customerId;
    private final StringProperty lessonDate;
    private final IntegerProperty lessonLength;
    private final StringProperty note;
    private final StringProperty rate;
    private final IntegerProperty rateMinutes;
    private final StringProperty workbooks;
    private FXMLMainController controller;
    
    /**
     * id, customerId, lessonLength and rateMinutes are unboxed, so a null in any of them throws
     * NullPointerException. String arguments, null included, are stored as given.
     */
    public Lesson(Integer id, Integer customerId, String lessonDate, Integer lessonLength, String note,  String rate, Integer rateMinutes, String workbooks, FXMLMainController controller){
        this.id = new SimpleIntegerProperty(id);
        this.customerId = new SimpleIntegerProperty(customerId);
        this.lessonDate = new SimpleStringProperty(lessonDate);
        this.lessonLength = new SimpleIntegerProperty(lessonLength);
        this.note = new SimpleStringProperty(note);
        this.rate = new SimpleStringProperty(rate);
        this.rateMinutes = new SimpleIntegerProperty(rateMinutes);
        this.workbooks = new SimpleStringProperty(workbooks);
        this.controller = controller;
    }
    
    /**
     * Builds a blank lesson: ids and counts are 0, and the text fields are empty except rate,
     * which is "0", so parsing it as a number succeeds. The controller is null here.
     */
    public Lesson(){
        this.id = new SimpleIntegerProperty(0);
        this.customerId = new SimpleIntegerProperty(0);
        this.lessonDate = new SimpleStringProperty("");
        this.lessonLength = new SimpleIntegerProperty(0);
        this.note = new SimpleStringProperty("");
        this.rate = new SimpleStringProperty("0");
        this.rateMinutes = new SimpleIntegerProperty(0);
        this.workbooks = new SimpleStringProperty("");
        this.controller = null;
    }
    
    public Integer getId() {
        return id.get();
    }

    public void setId(Integer id) {
        this.id.set(id);
    }
    
    public IntegerProperty idProperty() {
        return id;
    }
    
    public Integer getCustomerId() {
        return customerId.get();
    }

    public void setCustomerId(Integer customerId) {
        this.customerId.set(customerId);
    }
    
    public IntegerProperty customerIdProperty() {
        return customerId;
    }
    
    /**
     * The date is held as the text it was given; this class never checks or parses its format.
     */
    public String getLessonDate() {
        return lessonDate.get();
    }

    public void setLessonDate(String lessonDate) {
        this.lessonDate.set(lessonDate);
    }

    public StringProperty lessonDateProperty() {
        return lessonDate;
    }
    
    /**
     * Returns a primitive int, while getId and getCustomerId return Integer, although all three
     * read integer properties.
     */
    public int getLessonLength() {
        return lessonLength.get();
    }

    public void setLessonLength(int lessonLength) {
        this.lessonLength.set(lessonLength);
    }

    public IntegerProperty lessonLengthProperty() {
        return lessonLength;
    }
    
    public String getNote() {
        return note.get();
    }

    public void setNote(String note) {
        this.note.set(note);
    }

    public StringProperty noteProperty() {
        return note;
    }
    
    public String getRate() {
        return rate.get();
    }
    
    public void setRate(String rate) {
        this.rate.set(rate);
    }
    
    public StringProperty rateProperty() {
        return rate;
    }
    
    public int getRateMinutes() {
        return rateMinutes.get();
    }
    
    public void setRateMinutes(int rateMinutes) {
        this.rateMinutes.set(rateMinutes);
    }
    
    public IntegerProperty rateMinutesProperty() {
        return rateMinutes;
    }
    
    public String getWorkbooks() {
        return workbooks.get();
    }

    public void setWorkbooks(String workbooks) {
        this.workbooks.set(workbooks);
    }

    public StringProperty workbooksProperty() {
        return workbooks;
    }
}
