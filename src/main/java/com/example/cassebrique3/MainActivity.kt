package com.example.cassebrique3

import android.app.Activity
import android.os.Bundle

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Le jeu occupe tout l'écran : la GameView est le seul contenu.
        setContentView(GameView(this))
    }
}
