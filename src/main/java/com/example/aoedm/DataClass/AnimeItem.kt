package com.example.aoedm.DataClass

// One item of the media host's list files: its title and its cover's path under the image host.
data class AnimeItem(val title: String, val cover: String)
