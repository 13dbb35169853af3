/*
 * Represents one customer as observable properties that table columns can bind to, plus an action
 * button supplied by the caller. The constructor sets up that button: id 0 gets an add icon, any
 * other id a delete icon. Every click hands this customer to the controller's customer handler.
 * The rate is kept as text, while lesson length and rate minutes are integers.
 */
package com.quanovex.sortea.model;

import com.quanovex.sortea.view.FXMLMainController;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.image.ImageView;

public class Customer {

    private final IntegerProperty id;
    private final StringProperty name;
    private final StringProperty prefix;
    private final IntegerProperty lessonLength;
    /**
     * Kept as a String, so any numeric use must parse it. rateMinutes is a separate integer
     * property beside it.
     */
    private final StringProperty rate;
    private final IntegerProperty rateMinutes;
    private final StringProperty emailAddresses;
    private final StringProperty workbooks;
    private Button button;
    private FXMLMainController controller;
    /**
     * Final and set once from the id given to the constructor, so a later setId leaves both the
     * kind and the icon unchanged.
     */
    private final String buttonKind;
    
    /**
     * id, lessonLength and rateMinutes are unboxed into properties, so a null in any of them
     * throws NullPointerException. The button must be non-null because it is configured right here
     * rather than created.
     */
    public Customer(Integer id, String name, String prefix, Integer lessonLength, String rate, Integer rateMinutes, String emailAddresses, String workbooks, Button button, FXMLMainController controller) {
        this.id = new SimpleIntegerProperty(id);
        this.name = new SimpleStringProperty(name);
        this.prefix = new SimpleStringProperty(prefix);
        this.lessonLength = new SimpleIntegerProperty(lessonLength);
        this.rate = new SimpleStringProperty(rate);
        this.rateMinutes = new SimpleIntegerProperty(rateMinutes);
        this.emailAddresses = new SimpleStringProperty(emailAddresses);
        this.workbooks = new SimpleStringProperty(workbooks);
        this.button = button;
        this.button.setMinWidth(30);
        //Setting the deleteButton
        buttonKind = id.equals(0) ? "add" : "del";
        // Example: a row built with id 0 shows the add icon, while a customer with id 7 shows the
        // delete icon.
        if (buttonKind.equals("del")) {
            button.setGraphic(new ImageView("/assets/icons/del16.png"));
        } else {
            button.setGraphic(new ImageView("/assets/icons/add16.png"));
        }
        this.controller = controller;
        // The handler gets the whole customer, so the controller can tell an add row from a delete
        // row by inspecting its id.
        this.button.setOnAction((final ActionEvent event) -> {
            controller.buttonCustomersHandler(this);
        });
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
    
    public String getName() {
        return name.get();
    }
    
    public void setName(String name) {
        this.name.set(name);
    }
    
    public StringProperty nameProperty() {
        return name;
    }
    
    public String getPrefix() {
        return prefix.get();
    }
    
    public void setPrefix(String prefix) {
        this.prefix.set(prefix);
    }
    
    public StringProperty prefixProperty() {
        return prefix;
    }
    
    public int getLessonLength() {
        return lessonLength.get();
    }
    
    public void setLessonLength(int lessonLength) {
        this.lessonLength.set(lessonLength);
    }
    
    public IntegerProperty lessonLengthProperty() {
        return lessonLength;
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
    
    public String getEmailAddresses() {
        return emailAddresses.get();
    }
    
    public void setEmailAddresses(String emailAddresses) {
        this.emailAddresses.set(emailAddresses);
    }
    
    public StringProperty emailAddressesProperty() {
        return emailAddresses;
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
    
    /**
     * Only replaces the reference. The new button receives no icon, minimum width or click
     * handler.
     */
    public void setButton(Button button) {
        this.button = button;
    }
    
    public Button getButton() {
        return button;
    }
}
