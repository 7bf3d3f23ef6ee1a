package com.lorrovo.rutinas.presentation.cuenta

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AccountProbeTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ui = AccountUi(compose)

    private fun roots(v: View, out: MutableList<ViewRootForTest>) {
        if (v is ViewRootForTest) out += v
        if (v is ViewGroup) for (i in 0 until v.childCount) roots(v.getChildAt(i), out)
    }
    private fun report(tag: String) {
        ui.scenario.onActivity { a ->
            val r = mutableListOf<ViewRootForTest>(); roots(a.window.decorView, r)
            println("PROBE $tag: " + r.map { "pending=${it.hasPendingMeasureOrLayout} layoutReq=${it.view.isLayoutRequested} attached=${it.view.isAttachedToWindow}" })
        }
    }

    @Test fun probe() {
        println("PROBE start ${System.currentTimeMillis()}")
        ui.launch()
        report("home")
        println("PROBE " + ui.texts())
        ui.scenario.onActivity { }
        ui.vm()
        ui.settle()
        report("home2")
        // Open sign in without the finders.
        ui.scenario.onActivity { a -> }
        ui.compose.onRoot()
        println("PROBE home idle ok")
        ui.click("Iniciar sesión o crear usuario")
        report("signin")
        println("PROBE before print")
        println("PROBE " + ui.texts())
        println("PROBE after print")
        ui.click("Crear una cuenta")
        println("PROBE after click")
        println("PROBE end ${System.currentTimeMillis()}")
    }
}
