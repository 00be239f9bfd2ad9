@rem Stand-in for Gradle and the Android SDK on Windows; see gradlew.
@cd /d "%~dp0"
@if "%1"=="clean" rmdir /s /q launcher\build
@if "%1"=="build" (
    jar cfM "%TEMP%\launcher-release.apk" .
    mkdir launcher\build\outputs\apk\release
    move /y "%TEMP%\launcher-release.apk" launcher\build\outputs\apk\release\
)
