package E7;

/**
 * Package-private abstract class extending m_2 that declares no members of its own.
 */
abstract class n_2 extends m_2 {
}
