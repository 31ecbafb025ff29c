package com.jetbrains.rd.platform.codeWithMe.control.following

import com.jetbrains.rd.platform.codeWithMe.users.UserManager
import com.jetbrains.rd.util.reactive.Property

/** Shows the follow state on the marked component. */
class StatePaneController(private val userManager: UserManager, private val state: Property<State>,
                          private val borderWidth: () -> Int, private val fileTabsHeight: Property<Int?>)
