/*
 * Holds one row of per-customer statistics as JavaFX properties that table columns can bind to: a
 * customer name, counts of lessons and materials, and an income.
 */
package com.quanovex.sortea.model;

import com.quanovex.sortea.view.FXMLMainController;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class QryStatisticsCustomer {
   private final StringProperty customerName;
   private final IntegerProperty lessonsCount;
   private final IntegerProperty materialsCount;
   private final StringProperty income;
   private FXMLMainController controller;

   /**
    * The counts are unboxed into properties, so a null count throws. Income is kept as text
    * exactly as given, so any number formatting has to happen before construction.
    */
   public QryStatisticsCustomer(String customerName, Integer lessonsCount, Integer materialsCount, String income,
         FXMLMainController controller) {
      this.customerName = new SimpleStringProperty(customerName);
      this.lessonsCount = new SimpleIntegerProperty(lessonsCount);
      this.materialsCount = new SimpleIntegerProperty(materialsCount);
      this.income = new SimpleStringProperty(income);

      this.controller = controller;
   }

   public String getCustomerName() {
      return customerName.get();
   }

   public void setCustomerName(String customerName) {
      this.customerName.set(customerName);
   }

   /**
    * Each property accessor returns the live property, so a bound column follows later calls to
    * the matching setter.
    */
   public StringProperty customerNameProperty() {
      return customerName;
   }

   public String getIncome() {
      return income.get();
   }

   public void setIncome(String income) {
      this.income.set(income);
   }

   public StringProperty incomeProperty() {
      return income;
   }

   public Integer getLessonsCount() {
      return lessonsCount.get();
   }

   public void setLessonsCount(int lessonsCount) {
      this.lessonsCount.set(lessonsCount);
   }

   public IntegerProperty lessonsCountProperty() {
      return lessonsCount;
   }

   public Integer getMaterialsCount() {
      return materialsCount.get();
   }

   public void setMaterialsCount(int materialsCount) {
      this.materialsCount.set(materialsCount);
   }

   public IntegerProperty materialsCountProperty() {
      return materialsCount;
   }
}
