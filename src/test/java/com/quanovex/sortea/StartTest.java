package com.quanovex.sortea;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import org.junit.jupiter.api.Test;

import util.DBUtil;

class StartTest extends SorteaTestBase {

    @Override
    protected void beforeStart() throws Exception {
        // A database made before WORKBOOKS existed: the schema leaves it to MainApp.
        assertFalse(DBUtil.checkDatabaseObject("column", "TBLCUSTOMERS", "WORKBOOKS"));
        assertFalse(DBUtil.checkDatabaseObject("column", "TBLLESSONS", "WORKBOOKS"));
    }

    @Test
    void startShowsSplashThenMainWindowAndAddsWorkbooksColumns() throws Exception {
        assertTrue(primaryStage.getScene().lookup("#ivMain") != null);
        assertFalse(primaryStage.isShowing());
        assertTrue(DBUtil.checkDatabaseObject("column", "TBLCUSTOMERS", "WORKBOOKS"));
        assertTrue(DBUtil.checkDatabaseObject("column", "TBLLESSONS", "WORKBOOKS"));
        TabPane tabs = lookup("#tabPaneMain").queryAs(TabPane.class);
        List<String> names = tabs.getTabs().stream().map(Tab::getText).collect(Collectors.toList());
        assertEquals(List.of("Lessons", "Customers", "Materials", "Material types", "Settings", "Statistics"), names);
        assertEquals("6", queryOne("select count(*) from tbllevels"));
        assertEquals("0", queryOne("select filesystem from tblsettings"));
    }
}
