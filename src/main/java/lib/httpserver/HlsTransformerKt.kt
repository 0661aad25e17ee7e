package lib.httpserver
