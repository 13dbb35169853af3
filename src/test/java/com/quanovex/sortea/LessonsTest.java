package com.quanovex.sortea;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quanovex.sortea.model.Customer;
import com.quanovex.sortea.model.Lesson;
import com.quanovex.sortea.model.LessonsMaterials;

import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

class LessonsTest extends SorteaTestBase {

    @Override
    protected void beforeStart() throws Exception {
        seedLessons();
    }

    private List<String> lessonDates() {
        return this.<Lesson>table("#tvMainLessons").getItems().stream().map(Lesson::getLessonDate).collect(Collectors.toList());
    }

    private void setField(String id, String text) {
        doubleClickOn(id);
        lookup(id).queryAs(TextField.class).clear();
        write(text);
    }

    @Test
    void customersAndLessonsAreSearchedAndLessonsSavedAndDeleted() throws Exception {
        sql("update tblcustomers set workbooks = 'Book A' where name = 'Anna'");
        restart();
        clickOn("#txCustomersMainSearch").write("be");
        clickOn("#cmdCustomersMainSearch");
        assertEquals(List.of("Ben"), this.<Customer>table("#tvMainCustomers").getItems().stream().map(Customer::getName).collect(Collectors.toList()));

        selectLesson("Ben", "New");
        clickOn("#txCustomersMainSearch").eraseText(2);
        clickOn("#cmdCustomersMainSearch");
        clickOn("Anna");
        assertEquals(List.of("New", "2026-12-01", "2026-11-03"), lessonDates());
        clickOn("#txLessonsMainSearch").write("rain");
        clickOn("#cmdLessonsMainSearch");
        assertEquals(List.of("New", "2026-12-01"), lessonDates());

        clickOn("New");
        assertEquals("60|20.00|60|Book A", lookup("#txMainLessonLength").queryAs(TextField.class).getText() + "|"
                + lookup("#txMainLessonRate").queryAs(TextField.class).getText() + "|"
                + lookup("#txMainLessonRateMinutes").queryAs(TextField.class).getText() + "|"
                + lookup("#txMainLessonWorkbooks").queryAs(TextField.class).getText());
        clickOn("#txMainNote").write("weather");
        clickOn("#cmdMainSave");
        assertEquals(LocalDate.now() + "|60|weather|Book A", queryOne("select lesson_date||'|'||lesson_length||'|'||note||'|'||workbooks from tbllessons where id = 3"));
        assertEquals(3, this.<Lesson>table("#tvMainLessons").getSelectionModel().getSelectedItem().getId());

        setField("#txMainLessonLength", "75");
        clickOn("#cmdMainSave");
        assertEquals("75", queryOne("select lesson_length from tbllessons where id = 3"));

        setField("#txMainLessonRate", "twenty");
        clickOn("#cmdMainSave");
        answerDialog("NumberFormatException", "OK");
        assertEquals("20.00|3", queryOne("select (select rate from tbllessons where id = 3)||'|'||count(*) from tbllessons"));

        selectLesson("Anna", "2026-12-01");
        clickOn("#cmdMainDelete");
        answerDialog("Delete lesson \"2026-12-01\"?", "OK");
        assertEquals("0|2", queryOne("select (select count(*) from tbllessons_materials)||'|'||count(*) from tbllessons"));
        assertEquals(List.of("New", LocalDate.now().toString(), "2026-11-03"), lessonDates());
    }

    @Test
    void lessonMaterialsAreListedAndUnlinked() throws Exception {
        selectLesson("Anna", "2026-12-01");
        TableView<LessonsMaterials> materials = table("#tvMainMaterials");
        assertEquals(List.of("Rain song", "Irregular verbs"), materials.getItems().stream().map(LessonsMaterials::getMaterialDescription).collect(Collectors.toList()));
        assertEquals("Songs|A1", materials.getItems().get(0).getMaterialName() + "|" + materials.getItems().get(0).getLevel());
        clickOn(materials.getItems().get(0).getButton());
        answerDialog("Delete \"Songs\"?", "OK");
        assertEquals(List.of("Irregular verbs"), materials.getItems().stream().map(LessonsMaterials::getMaterialDescription).collect(Collectors.toList()));
        assertEquals("1|3", queryOne("select (select count(*) from tbllessons_materials)||'|'||count(*) from tblmaterials"));
    }
}
