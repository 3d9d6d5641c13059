package ai.zendanex.app

/**
 * Одно действие: id и поле; изменяемые поля читаются из разных потоков.
 */
class Act(val id: String = DevMode.newId(), val field: DevMode.Field? = null) {
    /**
     * Volatile, so a value written on one thread is visible to readers on another.
     */
    @Volatile var said = ""
    @Volatile var restyleSkipped = false
}
