package ru.veltero.app

import java.util.Comparator

import ru.veltero.app.core.Plan

// Тарифы по возрастанию срока в днях.
class PlansByDays : Comparator<Plan> {
    /**
     * Equal day counts give 0, so a stable sort keeps their input order.
     */
    override fun compare(a: Plan, b: Plan): Int = compareValues(a.days, b.days)
}
