#!/usr/bin/env bash
# Starts the LAN AI node on this machine with Debian's engines: mpg123 decodes the MP3 to 16 kHz
# mono WAV, pocketsphinx (en-us model) transcribes it, and the stand-in stubs/ocr-tesseract runs
# tesseract (eng model) for OCR. It computes the sha256 values that the engine settings need.
# Usage: ./start-node.sh KEYS_FILE SCRATCH_DIR [further --ralvonex.lan-ai.… settings]
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
keys=$1 scratch=$2
shift 2
sha() { sha256sum "$1" | cut -d' ' -f1; }
sphinx_model=/usr/share/pocketsphinx/model/en-us/en-us.lm.bin
ocr_model=$(ls /usr/share/tesseract-ocr/*/tessdata/eng.traineddata | head -n 1)
exec java -jar "$here"/target/lan-ai-node-*.jar \
  --ralvonex.lan-ai.keys-file="$keys" --ralvonex.lan-ai.scratch.root="$scratch" \
  --ralvonex.lan-ai.models.mp3-decoder.command=/usr/bin/mpg123,-q,-m,-r,16000,-w,{output},{input} \
  --ralvonex.lan-ai.models.mp3-decoder.binary-sha256="$(sha /usr/bin/mpg123)" \
  --ralvonex.lan-ai.models.transcription.command=/usr/bin/pocketsphinx_continuous,-infile,{input},-lm,$sphinx_model,-logfn,/dev/null \
  --ralvonex.lan-ai.models.transcription.binary-sha256="$(sha /usr/bin/pocketsphinx_continuous)" \
  --ralvonex.lan-ai.models.transcription.model.path=$sphinx_model \
  --ralvonex.lan-ai.models.transcription.model.sha256="$(sha $sphinx_model)" \
  --ralvonex.lan-ai.models.ocr.command="$here"/stubs/ocr-tesseract,{image},{model} \
  --ralvonex.lan-ai.models.ocr.binary-sha256="$(sha "$here"/stubs/ocr-tesseract)" \
  --ralvonex.lan-ai.models.ocr.model.path="$ocr_model" \
  --ralvonex.lan-ai.models.ocr.model.sha256="$(sha "$ocr_model")" \
  "$@"
