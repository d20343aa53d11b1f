package ru.quadetix.client.core

/**
 * Видимость пунктов меню в шапке: «привязать» — только для непривязанного клиента,
 * «отвязать» — в остальных состояниях.
 */
object TopMenu {

    data class Items(val bind: Boolean, val unbind: Boolean)

    fun items(state: ClientState): Items {
        val bind = state == ClientState.UNBOUND
        /**
         * Exactly one of the two items is visible in every state.
         */
        return Items(bind = bind, unbind = !bind)
    }
}
