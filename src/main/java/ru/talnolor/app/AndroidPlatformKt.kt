package ru.talnolor.app

// Алиас ключа шифрования текстов в AndroidKeyStore.
internal const val TEXT_KEY = "texts"
