/*
 * Twenty-six constants A to Z, so ordinal() runs from 0 to 25.
 */
package se.tortevio.esl.type;

/**
 * The hardware revision of a label, the first letter of its barcode.
 */
public enum Revision {
    A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z
}
