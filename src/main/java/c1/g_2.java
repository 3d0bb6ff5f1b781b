package c1;

abstract class g_2 {
}
