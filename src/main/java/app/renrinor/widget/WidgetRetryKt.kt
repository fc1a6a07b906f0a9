package app.renrinor.widget
