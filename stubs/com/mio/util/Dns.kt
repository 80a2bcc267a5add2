// Stand-in for the launcher framework's DNS helper, written from its callers in this app:
// the system's DNS servers, taken from the nameserver lines of /etc/resolv.conf.
package com.mio.util

import java.io.File

/** The nameserver addresses, or null when /etc/resolv.conf can't be read. */
fun getSystemDnsServerAddresses(): List<String>? = runCatching {
    File("/etc/resolv.conf").readLines()
        .map { it.trim().split(Regex("\\s+")) }
        .filter { it.size >= 2 && it[0] == "nameserver" }
        .map { it[1] }
}.getOrNull()
