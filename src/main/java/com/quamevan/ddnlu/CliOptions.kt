/*
 * Holds command-line settings in one mutable object: each field keeps its default, such as lang
 * "zh" or maxTokens 2000, until it is reassigned.
 */
package com.quamevan.ddnlu

import java.io.File
import java.util.ArrayList

/**
 * Because questions is a val MutableList, entries are appended in place, and copy() shares that
 * same list.
 */
internal data class CliOptions(
    var dir: File? = null,
    var lang: String = "zh",
    val questions: MutableList<String> = ArrayList(),
    var suite: File? = null,
    var dryRun: Boolean = false,
    var repl: Boolean = false,
    var dumpPack: File? = null,
    var out: File? = null,
    var log: File? = null,
    var showRaw: Boolean = false,
    var showPack: Boolean = false,
    var apiKey: String? = null,
    var model: String? = null,
    var baseUrl: String? = null,
    var config: File? = null,
    var temperature: Double = 0.1,
    var maxTokens: Int = 2000,
    var timeout: Long = 120,
    var limit: Int = 0,
    var help: Boolean = false,
)
