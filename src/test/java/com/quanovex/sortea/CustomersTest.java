/*
 * Tests the customers table. Row 0 is an entry row whose button adds a customer; buttons on stored
 * rows delete. The tests show that an empty entry row is refused and that editing a stored row's
 * cell writes straight to tblcustomers. They also show that delete asks first, is refused while
 * lessons use the customer, and that adding a third customer to two existing ones asks for
 * registration.
 */
package com.quanovex.sortea;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quanovex.sortea.model.Customer;

import javafx.scene.control.TableView;

import org.junit.jupiter.api.Test;

class CustomersTest extends SorteaTestBase {

    @Test
    void entryRowAddsCustomersAndStoredCellsAreWritten() throws Exception {
        openTab("Customers");
        TableView<Customer> customers = table("#tvSetCustomers");
        clickOn(customers.getItems().get(0).getButton());
        // With the entry row empty, the button shows a prompt and inserts nothing.
        answerDialog("Enter customer data", "OK");
        assertEquals("0", queryOne("select count(*) from tblcustomers"));

        editCell("#tvSetCustomers", 0, 0, "Anna");
        editCell("#tvSetCustomers", 0, 3, "25");
        editCell("#tvSetCustomers", 0, 4, "60");
        clickOn(customers.getItems().get(0).getButton());
        // The length 90 was never typed, so it comes from the entry row's default. The rate is
        // stored with two decimals, 25 becoming 25.00. By these checks the columns are 0 name, 1
        // prefix, 2 length, 3 rate, 4 rate minutes and 5 email.
        assertEquals("Anna|90|25.00|60", queryOne("select name||'|'||lesson_length||'|'||rate||'|'||rate_minutes from tblcustomers"));

        // Row 1 is now the stored customer. Each commit writes its column at once, with no save
        // step.
        editCell("#tvSetCustomers", 1, 1, "Ms");
        editCell("#tvSetCustomers", 1, 2, "45");
        editCell("#tvSetCustomers", 1, 5, "anna@example.com");
        assertEquals("Ms|45|anna@example.com", queryOne("select prefix||'|'||lesson_length||'|'||email_addresses from tblcustomers"));
    }

    @Test
    void deleteAsksAndIsRefusedWhileLessonsUseTheCustomerAndAThirdNeedsRegistration() throws Exception {
        sql("insert into tblcustomers (name, lesson_length, rate, rate_minutes) values ('Anna', 60, 20, 60), ('Ben', 60, 20, 60)");
        sql("insert into tbllessons (customer_id, lesson_date, lesson_length, rate, rate_minutes) values (1, '2026-12-01', 60, 20, 60)");
        restart();
        openTab("Customers");
        TableView<Customer> customers = table("#tvSetCustomers");
        editCell("#tvSetCustomers", 0, 0, "Cyril");
        // Two customers already exist, so the add asks for registration, and Cancel keeps the
        // count at two.
        clickOn(customers.getItems().get(0).getButton());
        answerDialog("Software is not registered.", "Cancel");
        assertEquals("2", queryOne("select count(*) from tblcustomers"));

        clickOn(customers.getItems().get(1).getButton());
        // The first customer has a lesson, so confirming the delete still ends in the refusal
        // message.
        answerDialog("Delete \"Anna\"?", "OK");
        answerDialog("Customer can't be deleted because it's used in Lessons.", "OK");
        clickOn(customers.getItems().get(2).getButton());
        // Cancel keeps the row. The later OK removes it from both the table and tblcustomers.
        answerDialog("Delete \"Ben\"?", "Cancel");
        assertEquals("2", queryOne("select count(*) from tblcustomers"));
        clickOn(customers.getItems().get(2).getButton());
        answerDialog("Delete \"Ben\"?", "OK");
        assertEquals("Anna", queryOne("select listagg(name) from tblcustomers"));
        // Two items remain: the entry row plus the customer that is left.
        assertEquals(2, customers.getItems().size());
    }
}
