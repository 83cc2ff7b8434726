package com.quamevan.ddnlu

/** 问题集：DD 路径、语种（为 null 时用命令行参数）和问题。 */
internal data class Suite(val dd: String?, val lang: String?, val questions: List<SuiteQuestion>)
