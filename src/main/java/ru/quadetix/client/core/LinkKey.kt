package ru.quadetix.client.core

/** Ключ связи двух узлов карты; не зависит от порядка концов: (a, b) и (b, a) дают один ключ. */
fun linkKey(a: String, b: String): String = if (a <= b) "$a|$b" else "$b|$a"
