package com.quanovex.sortea;

import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.matcher.control.LabeledMatchers;
import org.testfx.util.WaitForAsyncUtils;

import com.quanovex.sortea.model.Materials;
import com.quanovex.sortea.model.SharedFunctions;

import util.DBUtil;

/**
 * Starts Sortea as its users do (MainApp: splash, then the main window) against a fresh H2
 * database in a temporary folder.
 */
public abstract class SorteaTestBase extends FxRobot {

    @TempDir
    protected Path tmp;
    protected Stage primaryStage;

    @BeforeEach
    void startSortea() throws Exception {
        System.setProperty("sortea.db.url", "jdbc:h2:" + tmp.resolve("sortea"));
        FxToolkit.registerPrimaryStage();
        beforeStart();
        restart();
    }

    /** Starts MainApp again on the same database, as a user does after changing its data. */
    protected void restart() throws Exception {
        FxToolkit.cleanupStages();
        // A new stage each time: MainApp's splash styles the stage it is given before showing it.
        primaryStage = FxToolkit.registerStage(Stage::new);
        FxToolkit.setupApplication(MainApp.class);
        waitFor(() -> mainWindow() != null);
    }

    /** Runs against the database before MainApp starts. */
    protected void beforeStart() throws Exception {
    }

    @AfterEach
    void stopSortea() throws Exception {
        FxToolkit.cleanupStages();
    }

    protected Window mainWindow() {
        return Window.getWindows().stream()
                .filter(w -> w.isShowing() && w instanceof Stage && "Sortea".equals(((Stage) w).getTitle()))
                .findFirst().orElse(null);
    }

    protected static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        WaitForAsyncUtils.waitFor(15, TimeUnit.SECONDS, condition);
        WaitForAsyncUtils.waitForFxEvents();
    }

    protected static void sql(String statement) throws Exception {
        DBUtil.dbExecuteUpdate(statement);
    }

    protected static String queryOne(String query) throws Exception {
        ResultSet rs = DBUtil.dbExecuteQuery(query);
        return rs.next() ? rs.getString(1) : null;
    }

    @SuppressWarnings("unchecked")
    protected <T> TableView<T> table(String id) {
        return (TableView<T>) lookup(id).queryAs(TableView.class);
    }

    /** The cell of a table at a row and column index. */
    protected Node cell(String tableId, int row, int column) {
        TableColumn<?, ?> col = table(tableId).getColumns().get(column);
        return lookup(n -> n instanceof TableCell && ((TableCell<?, ?>) n).getTableColumn() == col
                && ((TableCell<?, ?>) n).getIndex() == row).query();
    }

    /** Edits a cell in place as a user does: double click, type, Enter. */
    protected void editCell(String tableId, int row, int column, String text) {
        doubleClickOn(cell(tableId, row, column));
        write(text).type(KeyCode.ENTER);
    }

    /**
     * Two customers; Anna has two lessons, and the December one uses two of three materials.
     */
    protected static void seedLessons() throws Exception {
        sql("insert into tblcustomers (name, prefix, lesson_length, rate, rate_minutes, email_addresses) values "
                + "('Anna', 'Ms', 60, 20, 60, 'anna@example.com'), ('Ben', 'Mr', 45, 30, 45, 'ben@example.com')");
        sql("insert into tbllessons (customer_id, lesson_date, lesson_length, note, rate, rate_minutes) values "
                + "(1, '2026-11-03', 60, 'past simple', 20, 60), (1, '2026-12-01', 90, 'rain', 20, 60)");
        sql("insert into tblmaterials_type (name) values ('Songs'), ('Worksheets')");
        sql("insert into tblmaterials (mat_type_id, level, description, path) values "
                + "(1, 1, 'Rain song', 'url:https://example.com/rain'), (2, 3, 'Irregular verbs', 'url:https://example.com/verbs'), "
                + "(2, 2, 'Weather words', 'url:https://example.com/weather')");
        sql("insert into tbllessons_materials (material_id, lesson_id) values (1, 2), (2, 2)");
    }

    /** Clicks a customer, then one of its lessons, on the Lessons tab. */
    protected void selectLesson(String customer, String lessonDate) {
        openTab("Lessons");
        clickOn(lookup("#tvMainCustomers .table-cell").match(LabeledMatchers.hasText(customer)).queryLabeled());
        clickOn(lookup("#tvMainLessons .table-cell").match(LabeledMatchers.hasText(lessonDate)).queryLabeled());
    }

    /**
     * Answers the folder and file choosers of SharedFunctions with the given paths; the other
     * functions stay real. Static mocks hold on the thread that makes them, here the FX thread.
     * Close the result with interact(mock::close).
     */
    protected static MockedStatic<SharedFunctions> answerChoosers(String folder, String file) throws Exception {
        return WaitForAsyncUtils.asyncFx(() -> Mockito.mockStatic(SharedFunctions.class, invocation ->
                invocation.getMethod().getName().equals("browseForFolder") ? folder
                : invocation.getMethod().getName().equals("browseForFile") ? file
                : invocation.callRealMethod())).get();
    }

    /** Opens the add-material window through the entry row of the Materials tab. */
    protected void openAddWindow() throws Exception {
        openTab("Materials");
        Materials entryRow = this.<Materials>table("#tvSetMaterials").getItems().get(0);
        clickOn(entryRow.getButton());
        waitFor(() -> lookup("#txPath").tryQuery().isPresent());
    }

    /** Fills the add-material form with the type "Songs" and the level A2. */
    protected void fill(String paths, String description) {
        clickOn("#txPath").write(paths);
        clickOn("#txDescription").write(description);
        choose(lookup("#cbMaterialType").query(), "Songs");
        choose(lookup("#cbLevel").query(), "A2");
    }

    /** Selects a tab of the main window by clicking its label. */
    protected void openTab(String name) {
        clickOn(lookup(".tab-label").match(LabeledMatchers.hasText(name)).queryLabeled());
    }

    /** Opens a combo box and clicks an item of its list. */
    protected void choose(Node comboBox, String item) {
        clickOn(comboBox).clickOn(lookup(".combo-box-popup .list-cell").match(LabeledMatchers.hasText(item)).queryLabeled());
    }

    /** Waits for a dialog showing the text, then presses its button. */
    protected void answerDialog(String text, String button) throws Exception {
        waitFor(() -> lookup(n -> n instanceof Label && ((Label) n).getText() != null
                && ((Label) n).getText().contains(text)).tryQuery().isPresent());
        clickOn(button);
    }
}
