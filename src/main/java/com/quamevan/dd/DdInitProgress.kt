package com.quamevan.dd

/** Progress callback: [done] out of [total] steps finished. */
interface DdInitProgress { fun onProgress(done: Int, total: Int) }
