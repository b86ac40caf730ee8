package g3.p_2

/** The first element, or null for an empty list. */
fun <T> P(list: List<T>): T? = list.firstOrNull()
