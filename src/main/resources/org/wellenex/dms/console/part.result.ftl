<#-- A page that runs a script: redirects after sorting, a timed-out login. -->
<!DOCTYPE html>
<html><head><meta charset="utf-8"><script src="../JDiy_bin/jdiy.js"></script></head>
<body><script>${script!}</script></body></html>
