/*
 * Names the keys a shortcut can use. Shortcut text such as CTRL+SHIFT+T must match these names
 * exactly, case included.
 */
package net.model

/**
 * The keys a keyboard shortcut is made of.
 */
enum class KeyboardKeys {
    CTRL, ALT, SHIFT, META,
    A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z,
    NUM_0, NUM_1, NUM_2, NUM_3, NUM_4, NUM_5, NUM_6, NUM_7, NUM_8, NUM_9,
    F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12,
    ENTER, ESCAPE, TAB, SPACE, BACKSPACE, DELETE, INSERT, HOME, END,
    PAGE_UP, PAGE_DOWN, UP, DOWN, LEFT, RIGHT
}
