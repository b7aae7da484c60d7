package s3

object o_2 {
    fun <T> X(list: List<T>): T = list.last()

    fun <T> P(list: List<T>): T = list.first()
}
