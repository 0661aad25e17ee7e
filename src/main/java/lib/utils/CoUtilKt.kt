package lib.utils
