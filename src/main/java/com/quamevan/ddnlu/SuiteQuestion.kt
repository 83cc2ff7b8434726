package com.quamevan.ddnlu

/** 一条问题及其期望；expect 为 null 表示不检查。 */
internal data class SuiteQuestion(val q: String, val expect: Expect?)
