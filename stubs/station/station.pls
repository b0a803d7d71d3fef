[playlist]
NumberOfEntries=2
File1=http://127.0.0.1:8765/stream.wav
Title1=Mivorio Test Tone
Length1=-1
File2=http://127.0.0.1:8765/stream.wav?relay=2
Title2=Mivorio Test Tone (relay)
Length2=-1
Version=2
