package com.quanovex.sortea;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quanovex.sortea.model.QryStatisticsCustomer;

import java.time.LocalDate;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.scene.chart.LineChart;
import javafx.scene.control.DatePicker;

import org.junit.jupiter.api.Test;

class StatisticsTest extends SorteaTestBase {

    private static final LocalDate MONTH = LocalDate.now().withDayOfMonth(1);

    @Override
    protected void beforeStart() throws Exception {
        seedLessons();
        // Anna: 90 minutes at 20 per 60 this month with two materials, 60 minutes last month.
        // Ben: 90 minutes at 30 per 45 this month.
        sql("update tbllessons set lesson_date = '" + MONTH + "' where id = 2");
        sql("update tbllessons set lesson_date = '" + MONTH.minusMonths(1) + "' where id = 1");
        sql("insert into tbllessons (customer_id, lesson_date, lesson_length, rate, rate_minutes) values (2, '" + MONTH + "', 90, 30, 45)");
    }

    @SuppressWarnings("unchecked")
    private List<String> points(String chartId, int series) {
        LineChart<String, Number> chart = lookup(chartId).queryAs(LineChart.class);
        return chart.getData().get(series).getData().stream().map(d -> d.getXValue() + "=" + d.getYValue()).collect(Collectors.toList());
    }

    @Test
    void aDateRangeSumsLessonsMaterialsAndIncome() throws Exception {
        openTab("Statistics");
        clickOn("#cmdStatisticsSearch");
        List<String> rows = this.<QryStatisticsCustomer>table("#tvStatisticsCustomer").getItems().stream()
                .map(r -> r.getCustomerName() + " " + r.getLessonsCount() + " " + r.getMaterialsCount() + " " + r.getIncome())
                .sorted().collect(Collectors.toList());
        assertEquals(List.of("Anna 1 2 30.00", "Ben 1 0 60.00"), rows);
        String period = "" + MONTH.getYear() + MONTH.getMonthValue();
        assertEquals(List.of(period + "=2"), points("#lcStatisticsChart", 0));
        assertEquals(List.of(period + "=2"), points("#lcStatisticsChart", 1));
        assertEquals(List.of(period + "=90.0"), points("#lcStatisticsIncomeChart", 0));

        interact(() -> lookup("#dpStatisticsFrom").queryAs(DatePicker.class).setValue(MONTH.minusMonths(1)));
        clickOn("#cmdStatisticsSearch");
        LocalDate last = MONTH.minusMonths(1);
        assertEquals(Set.of("" + last.getYear() + last.getMonthValue() + "=20.0", period + "=90.0"),
                Set.copyOf(points("#lcStatisticsIncomeChart", 0)));
    }
}
