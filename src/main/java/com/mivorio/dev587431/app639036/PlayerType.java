package com.mivorio.dev587431.app639036;

/** How the screens' player takes its tracks. */
public enum PlayerType {
    STREAM
}
